ConquerRes/c3/effect/skill/supertwokgethit/2.c3
