ConquerRes/c3/effect/skill/evendancehit/2.c3
