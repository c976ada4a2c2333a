ConquerRes/c3/effect/skill/rzskillcoat1/6.c3
