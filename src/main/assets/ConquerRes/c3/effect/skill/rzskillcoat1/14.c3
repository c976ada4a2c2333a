ConquerRes/c3/effect/skill/rzskillcoat1/14.c3
