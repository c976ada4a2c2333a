ConquerRes/c3/effect/skill/swordcaromaccept/6.c3
