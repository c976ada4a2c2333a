ConquerRes/c3/effect/skill/evendancehit/5.c3
