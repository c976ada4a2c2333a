ConquerRes/c3/effect/skill/rzskillcoat1/7.c3
