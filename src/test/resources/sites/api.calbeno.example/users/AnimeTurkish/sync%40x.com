{"FOLLOW":"[\"Bleach\"]"}
