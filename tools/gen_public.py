#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml from the R pieces kept in the source tree.

R.java, R.2.java, R.3.java and R.4.java under src/main/java/com/daldenia/cn are pieces of one
generated R class (ids decimal or hex). Every name they give an id that also has a resource under
src/main/res gets a <public> entry with exactly that id, so aapt keeps the ids the code was built
with. Names without a resource are left out.

Usage: python3 tools/gen_public.py [project dir]
"""
import glob
import os
import re
import sys
import xml.etree.ElementTree as ET

ROOT = os.path.abspath(sys.argv[1] if len(sys.argv) > 1 else os.path.join(os.path.dirname(__file__), '..'))
PIECES = ['R.java', 'R.2.java', 'R.3.java', 'R.4.java']
JAVA = os.path.join(ROOT, 'src/main/java/com/daldenia/cn')
RES = os.path.join(ROOT, 'src/main/res')
OUT = os.path.join(RES, 'values/public.xml')

CLASS_RE = re.compile(r'public\s+static\s+final\s+class\s+(\w+)')
FIELD_RE = re.compile(r'public\s+static\s+(?:final\s+)?int\s+(\w+)\s*=\s*(0[xX][0-9a-fA-F]+|\d+)\s*;')

# values element -> resource type
VALUE_TAGS = {
    'string': 'string', 'string-array': 'array', 'integer-array': 'array', 'array': 'array',
    'plurals': 'plurals', 'color': 'color', 'dimen': 'dimen', 'style': 'style', 'integer': 'integer',
    'bool': 'bool', 'fraction': 'fraction', 'attr': 'attr', 'declare-styleable': 'styleable',
    'drawable': 'drawable',
}
# folder (qualifiers stripped) -> resource type
FILE_TYPES = {
    'drawable': 'drawable', 'layout': 'layout', 'anim': 'anim', 'animator': 'animator',
    'interpolator': 'interpolator', 'color': 'color', 'mipmap': 'mipmap', 'xml': 'xml', 'raw': 'raw',
    'font': 'font', 'menu': 'menu', 'transition': 'transition',
}


def read_pieces():
    """{type: {name: id}} from the R pieces; a later piece never changes an earlier id."""
    ids = {}
    for piece in PIECES:
        path = os.path.join(JAVA, piece)
        if not os.path.isfile(path):
            continue
        current = None
        for line in open(path, encoding='utf-8'):
            m = CLASS_RE.search(line)
            if m:
                current = m.group(1) if m.group(1) != 'R' else None
                continue
            m = FIELD_RE.search(line)
            if m and current:
                value = int(m.group(2), 0)
                known = ids.setdefault(current, {}).setdefault(m.group(1), value)
                if known != value:
                    raise SystemExit('%s.%s has two ids: 0x%08x and 0x%08x'
                                     % (current, m.group(1), known, value))
    return ids


def read_resources():
    """{type: {java name: resource name}} for everything under src/main/res."""
    found = {}

    def add(rtype, name):
        found.setdefault(rtype, {})[name.replace('.', '_').replace('-', '_')] = name

    for folder in sorted(glob.glob(os.path.join(RES, '*'))):
        base = os.path.basename(folder).split('-')[0]
        if base == 'values':
            for path in sorted(glob.glob(os.path.join(folder, '*.xml'))):
                if os.path.abspath(path) == os.path.abspath(OUT):
                    continue
                root = ET.parse(path).getroot()
                for el in root:
                    name = el.get('name')
                    if not name:
                        continue
                    if el.tag == 'item':
                        if el.get('type'):
                            add(el.get('type'), name)
                        continue
                    rtype = VALUE_TAGS.get(el.tag)
                    if rtype:
                        add(rtype, name)
                    if el.tag == 'declare-styleable':
                        for attr in el.iter('attr'):
                            if attr.get('name') and not attr.get('name').startswith('android:'):
                                add('attr', attr.get('name'))
                    if el.tag == 'attr':
                        for sub in el:
                            if sub.tag in ('enum', 'flag') and sub.get('name'):
                                add('id', sub.get('name'))
                # @+id/ inside values (rare) are not scanned
        elif base in FILE_TYPES:
            for path in sorted(glob.glob(os.path.join(folder, '*'))):
                name = os.path.basename(path).split('.')[0]
                add(FILE_TYPES[base], name)
                if base == 'layout' or (base in ('menu', 'xml', 'drawable') and path.endswith('.xml')):
                    text = open(path, encoding='utf-8', errors='replace').read()
                    for new_id in re.findall(r'@\+id/([\w.]+)', text):
                        add('id', new_id)
    return found


def aapt1_skips(ids):
    """Types whose pieces' ids aapt 1 cannot keep: it always puts attr at type 0x01.

    aapt 2 (which made the pieces) numbers types alphabetically, so anim holds 0x01 and attr a
    later slot; pinning either makes aapt 1 abort with "First type is not attr!".
    """
    skip = set()
    for rtype, names in ids.items():
        type_ids = {(v >> 16) & 0xff for v in names.values()}
        if rtype == 'attr' and type_ids != {1}:
            skip.add(rtype)
        if rtype != 'attr' and 1 in type_ids:
            skip.add(rtype)
    return skip


def main():
    ids = read_pieces()
    resources = read_resources()
    skip = aapt1_skips(ids)
    lines = []
    for rtype in sorted(ids):
        if rtype == 'styleable' or rtype in skip:
            continue
        have = resources.get(rtype, {})
        for jname, value in sorted(ids[rtype].items(), key=lambda kv: kv[1]):
            if jname in have:
                lines.append('    <public type="%s" name="%s" id="0x%08x" />\n' % (rtype, have[jname], value))
    with open(OUT, 'w', encoding='utf-8') as f:
        f.write('<?xml version="1.0" encoding="utf-8"?>\n')
        f.write('<!-- Generated by tools/gen_public.py from the R pieces; do not edit. -->\n')
        f.write('<resources>\n')
        f.writelines(lines)
        f.write('</resources>\n')
    total = sum(len(v) for k, v in ids.items() if k != 'styleable')
    print('public.xml: %d of %d ids pinned%s' % (len(lines), total,
          ('; not pinnable with aapt 1: ' + ', '.join(sorted(skip))) if skip else ''))


if __name__ == '__main__':
    main()
