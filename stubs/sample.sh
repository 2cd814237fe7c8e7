#!/usr/bin/env bash
# Lays out the sample of the project the bot builds (a stand-in, from stubs/sample) in folder $1:
# a bare origin.git; its clone forge/ on master with tags forge-1.5.60 and forge-1.6.4 and two new
# cards since, and the branches of three merge requests in origin; releases/forge/forge-gui-desktop/1.6.4/
# as the last release was deployed.
set -eu
sample=$(cd "$(dirname "$0")/sample" && pwd)
work=$(realpath -m "$1")
rm -rf "$work/origin.git" "$work/forge" "$work/releases"
mkdir -p "$work"
git init -q --bare "$work/origin.git"
git -C "$work/origin.git" symbolic-ref HEAD refs/heads/master
git clone -q "$work/origin.git" "$work/forge" 2>/dev/null
cd "$work/forge"
git symbolic-ref HEAD refs/heads/master
git config user.name "Sample Developer"
git config user.email "developer@sample.example"
cp -r "$sample/." .
sed -i "s|@WORK@|$work|g" pom.xml
day=0
commit() {
    day=$((day + 1))
    GIT_AUTHOR_DATE="2024-01-0$day 12:00" GIT_COMMITTER_DATE="2024-01-0$day 12:00" git commit -qm "$1"
}
cards=forge-gui/res/cardsfolder
git add -A -- . ":!forge-gui/release-files" ":!$cards/b" ":!$cards/t/thorn_sprite.txt"
commit "Import the game"
git tag forge-1.5.60
git add forge-gui/release-files
commit "Release notes"
git tag forge-1.6.4
git add "$cards/b"
commit "Add Bramble Wall"
git add "$cards/t"
commit "Add Thorn Sprite"
git push -q -u origin master --tags
# Branches of the merge requests in stubs/web-data.json
branch() {
    git checkout -q -b "$1"
    sed -i "$2" "$3"
    git add -A
    commit "$4"
    git push -q origin "$1"
    git checkout -q master
    git branch -q -D "$1"
}
branch sort-by-name "s/^Haste.*/Haste now works on the turn a creature enters.\nThe deck editor sorts by name./" forge-gui/release-files/CHANGES.txt "Sort the deck editor by name"
branch broken-build "s|<module>forge-gui-desktop</module>|<module>desktop</module>|" pom.xml "Move the desktop module"
branch sort-by-colour "s/^The deck editor.*/The deck editor sorts by colour./" forge-gui/release-files/CHANGES.txt "Sort by colour"
mkdir -p "$work/releases/forge/forge-gui-desktop/1.6.4"
git archive forge-1.6.4 forge-gui | bzip2 > "$work/releases/forge/forge-gui-desktop/1.6.4/forge-gui-desktop-1.6.4.tar.bz2"
