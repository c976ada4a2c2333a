ConquerRes/c3/prilebex-taoist-motion/c3/0004/619/100.c3
