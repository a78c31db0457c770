{"FOLLOW": "[\"Bleach\"]", "Quality": "720p"}
