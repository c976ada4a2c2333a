ConquerRes/c3/prilebex-taoist-motion/c3/0004/410/190.c3
