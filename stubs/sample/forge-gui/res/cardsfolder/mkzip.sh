#!/bin/sh
# Zips the card scripts for distribution
zip -rq ../cardsfolder.zip . -x mkzip.sh
