{"FOLLOW": "[\"One Piece\"]", "ANIME-One Piece": "{\"title\": \"One Piece\"}", "Theme": 2}
