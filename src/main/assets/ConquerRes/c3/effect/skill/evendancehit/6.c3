ConquerRes/c3/effect/skill/evendancehit/6.c3
