ConquerRes/c3/effect/skill/swordcaromaccept/3.c3
