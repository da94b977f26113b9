#!/usr/bin/env bash
# Example front end for Main.Class1: writes request files the way the native front end does
# (first line the tool number; strings as 4 upper-case hex digits per UTF-16 unit, "0000" for
# empty) and prints each answer. It sends the unregistered flag (0), so the trial watermark shows.
# Run from anywhere; outputs go to a new temporary folder.
set -e
cd "$(dirname "$0")/.."
mvn -B -q compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
W=$(mktemp -d)

hex() { local s="$1" o="" i; for ((i = 0; i < ${#s}; i++)); do o+=$(printf '%04X' "'${s:i:1}"); done; echo "${o:-0000}"; }
run() { local IFS=$'\n'; printf '%s' "$*" > "$W/request.txt"; echo "== tool $1"; java -Djava.awt.headless=true -cp "$CP" Main.Class1 "$W/request.txt"; echo; }

F=$(hex "Helvetica 0")
# 1002 page editor: two blank pages (the first light blue), one text line and one text field
run 1002 0000 0000 0000 "$(hex "$W/new.pdf")" 2 \
  "-1,200,220,255,0,612,792,0,0,0,0,NO:0000,NO:0000" "-1,-1,0,0,0,612,792,0,0,0,0,NO:0000,NO:0000" \
  0 "" 0000 "2,0,1,0,0,0,0,0" \
  "0,0,0,0,128,-1,0,0,-1,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,18,0,0,0,0,0,0,0,0,0,$F,0000,NO:0000,704,50,720,400,700,0,0,0,$(hex "Made by the example")" \
  "100,0,1,0,0,0,0,255,255,255,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,12000,1000,0,50000,660000,250000,640000,$(hex name),0000,0000,$F,$(hex Ada),NO:0000"
# 1000 page count, page geometry and info
run 1000 "$(hex "$W/new.pdf")" 0000
# 5 header and footer with page numbers
run 5 "$(hex "$W/new.pdf")" 0000 0000 1 1 1 "$(hex "Page ")" 0000 1 1 1 0 0000 0000 2 "$(hex Helvetica)" \
  "$(hex Helvetica)" 0 0 10 0 0 0 36 36 36 36 "$(hex "$W/numbered.pdf")" 0 0 0
# 1009 export the form fields as CSV
run 1009 0 "$(hex "$W/numbered.pdf")" "$(hex "$W/fields.csv")"
cat "$W/fields.csv"
echo "outputs in $W"
