ConquerRes/c3/effect/skill/supertwokgethit/4.c3
