#!/bin/sh
# Starts a terminal program the way the games expect on a Linux terminal: every key at once,
# Enter as 13 and cursor keys as ESC O A..D; the terminal is restored afterwards.
stty -icanon -echo -icrnl
printf '\033[?1h'
"$@"
status=$?
stty sane
printf '\033[?1l'
exit $status
