#!/bin/sh
# The firmware is already copied into /root/ds: flush it to disk.
sync
