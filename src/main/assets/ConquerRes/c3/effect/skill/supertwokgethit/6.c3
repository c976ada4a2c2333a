ConquerRes/c3/effect/skill/supertwokgethit/6.c3
