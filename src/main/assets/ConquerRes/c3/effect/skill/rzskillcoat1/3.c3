ConquerRes/c3/effect/skill/rzskillcoat1/3.c3
