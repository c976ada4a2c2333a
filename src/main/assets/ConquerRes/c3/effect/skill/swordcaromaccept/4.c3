ConquerRes/c3/effect/skill/swordcaromaccept/4.c3
