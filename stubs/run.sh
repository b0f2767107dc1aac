#!/usr/bin/env bash
# Starts the program with socat pty pairs for its four serial lines and the control boards'
# stand-in (KzbBoards) on the far end of com51. Build first: mvn -B package
# Program ends: tty/com51 tty/dyj tty/jt tty/hq; far ends: tty/com51-boards tty/dyj-host
# tty/jt-host tty/hq-host. Ends the socats and the stand-in when the program ends.
cd "$(dirname "$0")/.." || exit 1
rm -rf tty && mkdir tty
pids=()
for p in com51:com51-boards dyj:dyj-host jt:jt-host hq:hq-host; do
	socat pty,raw,echo=0,link=tty/${p%%:*} pty,raw,echo=0,link=tty/${p##*:} &
	pids+=($!)
done
for p in com51 com51-boards dyj dyj-host jt jt-host hq hq-host; do
	while [ ! -e tty/$p ]; do sleep 0.1; done
done
CP="target/classes:target/lib/*"
java -cp "$CP" KzbBoards tty/com51-boards &
trap 'kill $! "${pids[@]}" 2>/dev/null' EXIT
java -Dcom51="$PWD/tty/com51" -DcomDyj="$PWD/tty/dyj" -DcomJt="$PWD/tty/jt" -DcomHq="$PWD/tty/hq" \
	-cp "$CP" hqmy.KzbRtxHqmyComX start
