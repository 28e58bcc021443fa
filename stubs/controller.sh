#!/bin/bash
# Stand-in for the robot controller on USB: socat links a virtual serial port at /dev/ttyUSB99
# (where the program finds it) to stubs/Controller.java, then the given command runs; both stop with it.
cd "$(dirname "$0")/.."
socat pty,link=/dev/ttyUSB99,raw,echo=0 pty,link=target/controller,raw,echo=0 &
socat=$!
sleep 1
java -cp target/classes Controller target/controller &
controller=$!
"$@"
kill $controller $socat 2>/dev/null
