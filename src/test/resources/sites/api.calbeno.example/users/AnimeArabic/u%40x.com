{"FOLLOW": "[\"Bleach\"]", "ANIME-Bleach": "{\"id\": \"Bleach\", \"link\": \"https://animekom.com/anime/bleach/\"}", "OTHER_SORT": 2}
