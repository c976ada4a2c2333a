ConquerRes/c3/effect/skill/evendancehit/1.c3
