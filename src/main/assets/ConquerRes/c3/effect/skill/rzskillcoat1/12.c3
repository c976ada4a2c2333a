ConquerRes/c3/effect/skill/rzskillcoat1/12.c3
