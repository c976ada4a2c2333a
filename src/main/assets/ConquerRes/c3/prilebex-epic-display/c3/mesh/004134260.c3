ConquerRes/c3/prilebex-epic-display/c3/mesh/004134260.c3
