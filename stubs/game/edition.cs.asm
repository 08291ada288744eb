# Stand-in game: edition script, run first at start.
function Main_0
  str Edition
  int 1
  str "stand-in 1.0"
  put -2
  ret
