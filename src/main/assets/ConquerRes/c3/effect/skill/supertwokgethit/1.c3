ConquerRes/c3/effect/skill/supertwokgethit/1.c3
