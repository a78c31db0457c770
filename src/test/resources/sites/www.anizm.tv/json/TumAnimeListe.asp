{"Seriler":[{"SeriAdi":"One Piece","Link":"/one-piece"},{"SeriAdi":"Naruto","Link":"/naruto"},{"SeriAdi":"naruto","Link":"/naruto-eski"},{"SeriAdi":"Bleach","Link":"/bleach"}]}
