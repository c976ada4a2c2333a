ConquerRes/c3/effect/skill/supertwokgethit/5.c3
