ConquerRes/c3/effect/skill/swordcaromaccept/2.c3
