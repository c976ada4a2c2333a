ConquerRes/c3/effect/skill/rzskillcoat1/11.c3
