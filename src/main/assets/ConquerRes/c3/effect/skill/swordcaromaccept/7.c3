ConquerRes/c3/effect/skill/swordcaromaccept/7.c3
