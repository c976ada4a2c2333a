ConquerRes/c3/effect/skill/rzskillcoat1/13.c3
