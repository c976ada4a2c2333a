ConquerRes/c3/effect/skill/rzskillcoat1/9.c3
