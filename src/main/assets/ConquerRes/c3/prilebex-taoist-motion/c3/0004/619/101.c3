ConquerRes/c3/prilebex-taoist-motion/c3/0004/619/101.c3
