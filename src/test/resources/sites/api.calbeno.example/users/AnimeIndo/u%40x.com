{"FAVORITES": "[\"Bleach\"]", "Quality": "720p"}
