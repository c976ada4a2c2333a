ConquerRes/c3/effect/skill/rzskillcoat1/1.c3
