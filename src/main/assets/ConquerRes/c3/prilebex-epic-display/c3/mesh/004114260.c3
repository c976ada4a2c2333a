ConquerRes/c3/prilebex-epic-display/c3/mesh/004114260.c3
