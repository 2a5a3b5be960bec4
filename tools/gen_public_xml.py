#!/usr/bin/env python3
# gen_public_xml.py R.java OUT/values/public.xml RES_DIR...  -> pin R.java's ids for the resources defined
# gen_public_xml.py --check R.java AAPT_GENERATED_R.java    -> fail unless aapt's ids agree with R.java
import os, re, sys
import xml.etree.ElementTree as ET

FILE_TYPES = set("anim animator color drawable interpolator layout menu mipmap raw transition xml font".split())
TAGS = {t: t for t in "string color dimen style attr integer bool plurals fraction drawable".split()}
TAGS.update({"string-array": "array", "integer-array": "array", "array": "array"})

def read_r(path):  # {(type, field): id}; styleable skipped
    ids, cls = {}, None
    for line in open(path, encoding="utf-8"):
        m = re.search(r"static final class (\w+)", line)
        if m: cls = m.group(1); continue
        m = re.search(r"static final int (\w+)\s*=\s*(0x[0-9a-fA-F]+)\s*;", line)
        if m and cls != "styleable": ids[(cls, m.group(1))] = int(m.group(2), 16)
    return ids

def defined(res_dirs):  # {(type, name)} as aapt will see them
    found = set()
    for res in res_dirs:
        for sub in sorted(os.listdir(res)):
            if not os.path.isdir(os.path.join(res, sub)): continue
            rtype = sub.split("-")[0]
            for f in sorted(os.listdir(os.path.join(res, sub))):
                if rtype in FILE_TYPES: found.add((rtype, f.split(".")[0]))
                if not f.endswith(".xml"): continue
                text = open(os.path.join(res, sub, f), encoding="utf-8").read()
                found.update(("id", n) for n in re.findall(r"@\+id/([\w.]+)", text))
                if rtype != "values": continue
                for el in ET.fromstring(text):
                    name = el.get("name") or ""
                    if not name or name.startswith("android:"): continue
                    if el.tag == "item" and el.get("type"): found.add((el.get("type"), name))
                    elif el.tag in TAGS: found.add((TAGS[el.tag], name))
                    elif el.tag == "declare-styleable":
                        found.update(("attr", a.get("name")) for a in el.iter("attr")
                                     if not a.get("name", "android:").startswith("android:"))
    return found

def check(hand, got):
    owner, tid, bad = {v: k for k, v in hand.items()}, {v >> 16: t for (t, n), v in hand.items()}, []
    for (t, n), v in sorted(got.items()):
        if (t, n) in hand and hand[(t, n)] != v:
            bad.append("%s/%s: aapt gave 0x%08x, R.java has 0x%08x" % (t, n, v, hand[(t, n)]))
        elif (t, n) not in hand and v in owner:
            bad.append("%s/%s is not in R.java and took 0x%08x of R.%s.%s" % (t, n, v, *owner[v]))
        elif (t, n) not in hand and tid.get(v >> 16, t) != t:
            bad.append("%s/%s is not in R.java and took type 0x%04x of R.%s" % (t, n, v >> 16, tid[v >> 16]))
    for b in bad: print("gen_public_xml --check: ERROR " + b + " (add it to R.java with a free id)", file=sys.stderr)
    print("gen_public_xml --check: %d aapt ids compared, %d problems" % (len(got), len(bad)))
    sys.exit(1 if bad else 0)

if sys.argv[1] == "--check":
    check(read_r(sys.argv[2]), read_r(sys.argv[3]))
ids, res = read_r(sys.argv[1]), defined(sys.argv[3:])
key = lambda t, n: (t, n.replace(".", "_"))  # style "A.B" is R.style.A_B
pinned = sorted((t, n, ids[key(t, n)]) for t, n in res if key(t, n) in ids)
os.makedirs(os.path.dirname(sys.argv[2]), exist_ok=True)
with open(sys.argv[2], "w", encoding="utf-8") as w:
    w.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for t, n, v in pinned:
        if t == "id": w.write('  <item type="id" name="%s" />\n' % n)  # aapt checks <public> before layouts' @+id
        w.write('  <public type="%s" name="%s" id="0x%08x" />\n' % (t, n, v))
    w.write("</resources>\n")
for t, n in sorted(k for k in res if key(*k) not in ids):
    print("gen_public_xml: WARNING %s/%s is defined in res/ but not in R.java" % (t, n), file=sys.stderr)
print("gen_public_xml: pinned %d of %d R.java ids" % (len(pinned), len(ids)))
