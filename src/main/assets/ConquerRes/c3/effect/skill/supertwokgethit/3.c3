ConquerRes/c3/effect/skill/supertwokgethit/3.c3
