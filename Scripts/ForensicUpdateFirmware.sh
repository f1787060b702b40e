#!/bin/sh
# Forensic unit: the firmware is already copied into /root/ds: flush it to disk.
sync
