# Stand-in game: system script, with the resource setup and the loading frame.
function initResource_0
  ret
function showLoading_1
  set 0
# the tick of this loading frame, in the global LoadingTick
  str LoadingTick
  int 1
  local 0
  put -2
# clear in system colour 1 (white)
  int 1
  native -1149837685 1
  pop
  ret
