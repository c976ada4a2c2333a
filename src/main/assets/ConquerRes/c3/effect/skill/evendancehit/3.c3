ConquerRes/c3/effect/skill/evendancehit/3.c3
