ConquerRes/c3/effect/skill/rzskillcoat1/8.c3
