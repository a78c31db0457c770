[{"name":"Monster","url":"http://www.anizm.tv/monster"},{"name":"Bleach","url":"http://www.anizm.tv/bleach"},{"name":"Monster","url":"http://www.anizm.tv/monster"}]
