ConquerRes/c3/effect/skill/rzskillcoat1/10.c3
