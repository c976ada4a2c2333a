ConquerRes/c3/effect/skill/evendancehit/4.c3
