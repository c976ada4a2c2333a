ConquerRes/c3/effect/skill/swordcaromaccept/1.c3
