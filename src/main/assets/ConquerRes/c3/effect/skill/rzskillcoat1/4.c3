ConquerRes/c3/effect/skill/rzskillcoat1/4.c3
