# Stand-in for the project's edition tracking tool: compares the card scripts and editions with
# AllCards.json (downloaded beside it) and writes its results to EditionTrackingResults/.
import json
import os

res = os.path.join('..', 'res')
with open('AllCards.json', encoding='utf-8') as f:
    allCards = json.load(f)

implemented = set()
for root, dirs, files in os.walk(os.path.join(res, 'cardsfolder')):
    dirs[:] = [d for d in dirs if d != 'upcoming']
    for name in files:
        if name.endswith('.txt'):
            with open(os.path.join(root, name), encoding='utf-8') as card:
                implemented.add(card.readline().strip().split(':', 1)[1])


def summary(title, names):
    done = sorted(n for n in names if n in implemented)
    missing = sorted(n for n in names if n not in implemented)
    percent = 100.0 * len(done) / len(names) if names else 100.0
    return '%s\n%d cards implemented out of %d (%.2f%%)\nMissing: %s\n' % (
        title, len(done), len(names), percent, ', '.join(missing) or 'none')


editions = []
editionsFolder = os.path.join(res, 'editions')
for fileName in sorted(os.listdir(editionsFolder)):
    fields, cards, inCards = {}, set(), False
    with open(os.path.join(editionsFolder, fileName), encoding='utf-8') as edition:
        for line in edition.read().splitlines():
            if line.startswith('['):
                inCards = line == '[cards]'
            elif inCards and line.strip():
                cards.add(line.split(' ', 2)[2])
            elif '=' in line:
                key, value = line.split('=', 1)
                fields[key] = value
    editions.append((fields.get('Name', fileName), fields.get('Code', ''), cards))

results = 'EditionTrackingResults'
os.makedirs(results, exist_ok=True)
outputs = {
    'DistinctStats.txt': summary('Distinct cards', set(allCards)),
    'CompleteStats.txt': '\n'.join(summary('%s (%s)' % (name, code), cards) for name, code, cards in editions),
    'FormatStandard.txt': summary('Standard', {n for n, c in allCards.items() if c.get('legalities', {}).get('standard') == 'Legal'}),
    'FormatModern.txt': summary('Modern', {n for n, c in allCards.items() if c.get('legalities', {}).get('modern') == 'Legal'}),
}
for fileName, text in outputs.items():
    with open(os.path.join(results, fileName), 'w', encoding='utf-8') as out:
        out.write(text)
print('Wrote %s' % ', '.join(sorted(outputs)))
