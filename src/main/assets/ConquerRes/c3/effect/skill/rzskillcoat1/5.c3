ConquerRes/c3/effect/skill/rzskillcoat1/5.c3
