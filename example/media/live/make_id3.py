"""How the live stream here was made (segments of clip.mp4 with Nielsen ID3 tags):
  ffmpeg -i ../clip.mp4 -c copy -f segment -segment_time 2 -segment_format mpegts live_%d.ts
  python3 make_id3.py www.nielsen.com/X100zdCIGeIlgZnkYj6UvQ==/X100zdCIGeIlgZnkYj6UvQ==/segmentN live_N.ts seg_N.ts
live.m3u8 lists the segments without an end tag, so the player takes the stream as live.

Adds a timed ID3 stream (stream type 0x15) to MPEG-TS segments: a PMT entry, and PES packets
carrying an ID3v2.4 tag with a PRIV frame whose owner is the given text, at the given offsets
(seconds) after the segment's first video PTS. Usage: make_id3.py OWNER_PREFIX in.ts out.ts"""
import struct, sys, zlib

ID3_PID = 0x105

def crc32_mpeg(data):
    crc = 0xFFFFFFFF
    for b in data:
        crc ^= b << 24
        for _ in range(8):
            crc = ((crc << 1) ^ 0x04C11DB7) & 0xFFFFFFFF if crc & 0x80000000 else (crc << 1) & 0xFFFFFFFF
    return crc

def syncsafe(n):
    return bytes([(n >> 21) & 0x7F, (n >> 14) & 0x7F, (n >> 7) & 0x7F, n & 0x7F])

def id3_tag(owner):
    body = owner.encode() + b"\x00" + b"\x00\x01"
    frame = b"PRIV" + syncsafe(len(body)) + b"\x00\x00" + body
    return b"ID3\x04\x00\x00" + syncsafe(len(frame)) + frame

def pts_bytes(pts):
    return bytes([0x21 | ((pts >> 29) & 0x0E), (pts >> 22) & 0xFF, 0x01 | ((pts >> 14) & 0xFE),
                  (pts >> 7) & 0xFF, 0x01 | ((pts << 1) & 0xFE)])

def ts_packets(pid, payload, cc):
    out = []
    first = True
    while payload:
        chunk = payload[:184]
        payload = payload[184:]
        header = bytes([0x47, (0x40 if first else 0) | (pid >> 8), pid & 0xFF])
        if len(chunk) < 184:
            stuff = 184 - len(chunk)
            if stuff == 1:
                adapt = b"\x00"
            else:
                adapt = bytes([stuff - 1, 0x00]) + b"\xff" * (stuff - 2)
            out.append(header + bytes([0x30 | cc]) + adapt + chunk)
        else:
            out.append(header + bytes([0x10 | cc]) + chunk)
        cc = (cc + 1) & 0x0F
        first = False
    return out, cc

def main(owner, src, dst):
    data = open(src, "rb").read()
    pkts = [data[i:i + 188] for i in range(0, len(data), 188)]
    pmt_pid = None
    video_pid = None
    first_pts = None
    out = []
    inserted = False
    for p in pkts:
        pid = ((p[1] & 0x1F) << 8) | p[2]
        pusi = p[1] & 0x40
        afc = (p[3] >> 4) & 3
        off = 4 + (1 + p[4] if afc & 2 else 0)
        if pid == 0 and pusi:
            sec = p[off + 1 + p[off]:]
            pmt_pid = ((sec[10] & 0x1F) << 8) | sec[11]
        elif pid == pmt_pid and pusi:
            ptr = p[off]
            start = off + 1 + ptr
            sec = bytearray(p[start:])
            length = ((sec[1] & 0x0F) << 8) | sec[2]
            body = sec[:3 + length - 4]
            pil = ((body[10] & 0x0F) << 8) | body[11]
            i = 12 + pil
            while i < len(body):
                st, epid, eil = body[i], ((body[i + 1] & 0x1F) << 8) | body[i + 2], ((body[i + 3] & 0x0F) << 8) | body[i + 4]
                if st == 0x1B:
                    video_pid = epid
                i += 5 + eil
            # the ID3 stream, with a metadata_descriptor naming the ID3 format
            desc = bytes([0x26, 13, 0xFF, 0xFF]) + b"ID3 " + b"\xff" + b"ID3 " + bytes([0x00, 0x0F])
            body += bytes([0x15, 0xE0 | (ID3_PID >> 8), ID3_PID & 0xFF, 0xF0, len(desc)]) + desc
            new_len = len(body) - 3 + 4
            body[1] = (body[1] & 0xF0) | (new_len >> 8)
            body[2] = new_len & 0xFF
            body += struct.pack(">I", crc32_mpeg(bytes(body)))
            newp = bytes(p[:start]) + bytes(body)
            newp += b"\xff" * (188 - len(newp))
            out.append(newp)
            continue
        elif pid == video_pid and pusi and first_pts is None:
            pes = p[off:]
            if pes[7] & 0x80:
                b = pes[9:14]
                first_pts = ((b[0] >> 1) & 7) << 30 | b[1] << 22 | (b[2] >> 1) << 15 | b[3] << 7 | b[4] >> 1
        out.append(p)
        if first_pts is not None and not inserted:
            cc = 0
            for offset, n in ((0.5, 1), (1.5, 2)):
                tag = id3_tag(owner + "/%02d" % n)
                # flags: data alignment (the tag starts here), PTS only
                header = b"\x84\x80\x05" + pts_bytes(first_pts + int(offset * 90000))
                pes = b"\x00\x00\x01\xbd" + struct.pack(">H", len(header) + len(tag)) + header + tag
                packets, cc = ts_packets(ID3_PID, pes, cc)
                out.extend(packets)
            inserted = True
    open(dst, "wb").write(b"".join(out))

main(sys.argv[1], sys.argv[2], sys.argv[3])
