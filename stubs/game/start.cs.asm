# Stand-in game: the first scene. It sets system colour 2 to 0x336699 (computed), then each
# frame clears in it, draws a filled orange rectangle whose x moves with the frame count, and
# counts the frames in the global Frames.
function Main_0
  int 2
  num 3342336
  num 26112
  bin +
  int 153
  bin +
  native 867433675 2
  pop
  str Frames
  int 1
  int 0
  put -2
loop:
  int 2
  native -1149837685 1
  pop
  int 255
  int 160
  int 0
  native -371755115 3
  pop
  str Frames
  int 1
  get -2
  int 10
  bin +
  int 100
  int 200
  int 80
  native -381918848 4
  pop
  str Frames
  int 1
  int 1
  int 11
  opput -2
  native 1252859529 0
  pop
  jmp loop
