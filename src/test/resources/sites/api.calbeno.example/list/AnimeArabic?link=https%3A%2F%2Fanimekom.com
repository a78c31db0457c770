[{"id": "Naruto", "link": "https://animekom.com/anime/naruto/"},
 {"id": "Bleach", "link": "https://animekom.com/anime/bleach/"},
 {"id": "naruto", "link": "https://animekom.com/anime/naruto/"}]
