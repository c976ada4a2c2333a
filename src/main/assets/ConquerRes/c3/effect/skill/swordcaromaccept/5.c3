ConquerRes/c3/effect/skill/swordcaromaccept/5.c3
