ConquerRes/c3/effect/skill/rzskillcoat1/2.c3
