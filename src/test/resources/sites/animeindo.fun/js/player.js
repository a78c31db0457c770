var player = {'action':'player_ajax','jablaycirebon':'k3y'};
