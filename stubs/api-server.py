#!/usr/bin/env python3
"""A stand-in for the app's backend, not that backend.

It serves every path that ApiClient.kt and CatalogRealtimeClient.kt call, in the
{code, message, data} envelope, from in-memory state seeded by stubs/seed.json. Payment is
the billing service's part and is not done here: an order stays pending unless a test or a
try calls the stand-in-only path /stub/orders/<id>/mark-paid. Python 3 standard library only.

    python3 stubs/api-server.py --port 8787

Stand-in-only paths (never called by the app):
    GET  /stub/sms-code?phone=P                    the last SMS code issued for P
    POST /stub/orders/<id>/mark-paid               mark an order paid
    POST /stub/catalog/videos                      add a video {category_id, title, ...}; sends the catalog event
    POST /stub/payouts/<id>/confirm-transfer       confirm a payout's WeChat transfer
"""
import argparse
import base64
import copy
import hashlib
import json
import os
import random
import re
import secrets
import socket
import struct
import threading
from datetime import datetime, timedelta, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

CST = timezone(timedelta(hours=8))
LOCK = threading.RLock()
SOCKETS = set()
ROUTES = []


class Refusal(Exception):
    def __init__(self, message, status=400, code=40000):
        super().__init__(message)
        self.message, self.status, self.code = message, status, code


def now():
    return datetime.now(CST)


def stamp(moment=None):
    return (moment or now()).isoformat(timespec="seconds")


def masked(phone):
    return phone[:3] + "****" + phone[-4:] if len(phone) >= 7 else phone


def need(body, key, label):
    value = str(body.get(key) or "").strip()
    if not value:
        raise Refusal(label + "不能为空")
    return value


class State:
    def __init__(self, seed):
        self.seed = seed
        self.banners = seed["banners"]
        self.announcements = seed["announcements"]
        self.categories = seed["categories"]
        self.videos = {v["id"]: v for v in seed["videos"]}
        self.packages = seed["packages"]
        self.share_config = seed["share_config"]
        self.partners = {p["id"]: p for p in seed["partners"]}
        self.bind_invites = {b["token"]: b for b in seed["partner_bind_invites"]}
        self.users, self.sessions, self.sms_codes = {}, {}, {}
        self.orders, self.invoices, self.comments = {}, {}, {}
        self.files, self.requests = {}, {"feedback": [], "deletion": [], "alipay_auth": [], "invite_links": {}}
        self.transfer_confirmed = set()
        self.counter = 0
        for partner in self.partners.values():
            user = self.user_for("phone", partner["owner_phone"])
            user["partner_id"] = partner["id"]

    def next_id(self, prefix):
        self.counter += 1
        return "%s%d" % (prefix, self.counter)

    # ---- users and sessions ----
    def user_for(self, provider, key):
        for user in self.users.values():
            if user["identities"].get(provider) == key:
                return user
        uid = self.next_id("u")
        user = {"uid": uid, "nickname": "星帆用户" + uid[1:], "avatar_url": "", "role": 1, "identities": {provider: key},
                "favorites": [], "likes": set(), "history": {}, "watch_sec": 0, "unlocked": [], "invite_tokens": [],
                "invite_code": None, "partner_id": None}
        self.users[uid] = user
        return user

    def login(self, user, body):
        token = secrets.token_hex(16)
        device = {"id": self.next_id("d"), "token": token, "uid": user["uid"], "platform": body.get("platform", "android"),
                  "device_name": body.get("device_name", ""), "app_version": body.get("app_version", ""),
                  "device_id": body.get("device_id", ""), "last_login_at": stamp(), "last_seen_at": stamp()}
        self.sessions[token] = device
        if body.get("invite_token"):
            user["invite_tokens"].append(body["invite_token"])
        mine = sorted((s for s in self.sessions.values() if s["uid"] == user["uid"]), key=lambda s: s["last_login_at"])
        for old in mine[:-3]:
            self.sessions.pop(old["token"], None)
        return {"token": token, "user": self.profile(user)}

    def profile(self, user):
        return {"uid": user["uid"], "nickname": user["nickname"], "avatar_url": user["avatar_url"],
                "phone": user["identities"].get("phone", ""), "role": user["role"]}

    def check_code(self, phone, code):
        if self.sms_codes.get(phone) != code:
            raise Refusal("验证码错误或已失效")
        del self.sms_codes[phone]

    def one_tap_phone(self, token):
        match = re.fullmatch(r"stub-onetap:(1\d{10})", token)
        if not match:
            raise Refusal("一键登录凭证无效")
        return match.group(1)

    def bind(self, user, provider, key):
        owner = next((u for u in self.users.values() if u["identities"].get(provider) == key), None)
        if owner is not None and owner is not user:
            raise Refusal("该账号已绑定其他用户")
        user["identities"][provider] = key

    # ---- content ----
    def category(self, category_id):
        for parent in self.categories:
            if parent["id"] == category_id:
                return parent, None
            for child in parent["children"]:
                if child["id"] == category_id:
                    return child, parent
        return None, None

    def videos_under(self, category_id):
        node, _ = self.category(category_id)
        if node is None:
            return []
        ids = {category_id} | {c["id"] for c in node.get("children", [])}
        return [v for v in self.videos.values() if v["category_id"] in ids]

    def category_tree(self):
        tree = []
        for parent in self.categories:
            children = [{"id": c["id"], "name": c["name"], "category_type": "normal", "children": [],
                         "video_count": len(self.videos_under(c["id"]))} for c in parent["children"]]
            tree.append({"id": parent["id"], "name": parent["name"], "category_type": parent["category_type"],
                         "video_count": len(self.videos_under(parent["id"])), "children": children})
        return tree

    def summary(self, video, user=None):
        node, parent = self.category(video["category_id"])
        fields = ("id", "category_id", "video_type", "title", "description", "instructor", "tags", "duration",
                  "original_price", "price", "view_count", "like_count")
        out = {k: video[k] for k in fields}
        out["category_name"] = node["name"] if node else ""
        out["cover_url"] = video.get("cover_url", "")
        out["progress_sec"] = user["history"].get(video["id"], 0) if user else 0
        return out

    def video(self, video_id):
        video = self.videos.get(video_id)
        if video is None:
            raise Refusal("课程不存在", 404, 40400)
        return video

    def page(self, items, query, key):
        page = max(int(query.get("page", "1") or 1), 1)
        size = max(int(query.get("page_size", "20") or 20), 1)
        return {"total": len(items), key: items[(page - 1) * size: page * size]}

    # ---- trade ----
    def paid_orders(self, user):
        return [o for o in self.orders.values() if o["uid"] == user["uid"] and o["status"] == "paid"]

    def covers(self, user, video):
        if user is None:
            return False
        _, parent = self.category(video["category_id"])
        scope_ids = {video["id"], video["category_id"], parent["id"] if parent else ""}
        return video["id"] in user["unlocked"] or any(
            item["target_id"] in scope_ids for order in self.paid_orders(user) for item in order["items"])

    def products_for(self, video):
        _, parent = self.category(video["category_id"])
        products = []
        if video["price"] > 0:
            products.append({"id": "p-video-" + video["id"], "scope_type": "video", "target_id": video["id"],
                             "name": video["title"], "price": video["price"], "original_price": video["original_price"]})
        products += [p for p in self.packages if p["target_id"] in (video["category_id"], parent["id"] if parent else "")]
        return products

    def product(self, product_id):
        for video in self.videos.values():
            for product in self.products_for(video):
                if product["id"] == product_id:
                    return product
        raise Refusal("商品不存在", 404, 40400)

    def scope_videos(self, product):
        if product["scope_type"] == "video":
            return [self.videos[product["target_id"]]]
        return [v for v in self.videos_under(product["target_id"]) if v["price"] > 0]

    def open_order(self, user, product_id):
        for order in self.orders.values():
            if (order["uid"] == user["uid"] and order["status"] == "pending" and stamp() < order["expired_at"]
                    and order["items"][0]["product_id"] == product_id):
                return order
        return None

    def product_view(self, product, user):
        videos = self.scope_videos(product)
        node, _ = self.category(product["target_id"])
        covered = bool(user) and all(self.covers(user, v) for v in videos)
        blocked = bool(user) and self.open_order(user, product["id"]) is not None
        return {"id": product["id"], "name": product["name"], "scope_type": product["scope_type"],
                "target_name": node["name"] if node else self.videos[product["target_id"]]["title"],
                "original_price": product["original_price"], "price": product["price"], "covered": covered,
                "pending_order_blocked": blocked, "video_count": len(videos),
                "pending_order_reason": "你有一笔该商品的待支付订单，请先支付或取消" if blocked else ""}

    def preview(self, user, product):
        videos = self.scope_videos(product)
        bought = [v for v in videos if self.covers(user, v)] if product["scope_type"] != "video" else []
        credit = min(sum(v["price"] for v in bought), product["price"])
        discount = 0
        code = user["invite_code"]
        if code and not self.paid_orders(user):
            discount = int(round((product["price"] - credit) * code["discount_rate"]))
        summary = "包含 %d 节课程" % len(videos) + ("，已购 %d 节抵扣 ¥%.2f" % (len(bought), credit / 100) if bought else "")
        return {"product": self.product_view(product, user), "total_amount": product["price"], "credit_amount": credit,
                "discount_amount": discount, "payable_amount": product["price"] - credit - discount,
                "scope_summary": summary, "credited": len(bought), "video_count": len(videos)}

    def order_view(self, order):
        return {k: v for k, v in order.items() if k != "uid"}


STATE = None


def route(method, pattern, auth="user"):
    def register(handler):
        ROUTES.append((method, re.compile("^" + pattern + "$"), auth, handler))
        return handler
    return register


# ---------------------------------------------------------------- auth
@route("POST", "/api/v1/auth/app-phone-code", auth=None)
def phone_code(req):
    phone = need(req.body, "phone", "手机号")
    if not re.fullmatch(r"1\d{10}", phone):
        raise Refusal("手机号格式不正确")
    code = "%06d" % random.randint(0, 999999)
    STATE.sms_codes[phone] = code
    print("SMS code for %s: %s" % (phone, code), flush=True)
    return {"sent": True}


@route("POST", "/api/v1/auth/app-phone-login", auth=None)
def phone_login(req):
    phone = need(req.body, "phone", "手机号")
    STATE.check_code(phone, need(req.body, "verification_code", "验证码"))
    return STATE.login(STATE.user_for("phone", phone), req.body)


@route("POST", "/api/v1/auth/app-phone-onetap-login", auth=None)
def one_tap_login(req):
    phone = STATE.one_tap_phone(need(req.body, "token", "一键登录凭证"))
    return STATE.login(STATE.user_for("phone", phone), req.body)


@route("POST", "/api/v1/auth/app-phone-bind")
def phone_bind(req):
    phone = need(req.body, "phone", "手机号")
    STATE.check_code(phone, need(req.body, "verification_code", "验证码"))
    STATE.bind(req.user, "phone", phone)
    return {"token": req.token, "user": STATE.profile(req.user)}


@route("POST", "/api/v1/auth/app-phone-onetap-bind")
def one_tap_bind(req):
    STATE.bind(req.user, "phone", STATE.one_tap_phone(need(req.body, "token", "一键登录凭证")))
    return {"token": req.token, "user": STATE.profile(req.user)}


@route("POST", "/api/v1/auth/app-(wechat|alipay)-login", auth=None)
def social_login(req, provider):
    key = str(req.body.get("auth_code") or req.body.get("provider_uid") or "").strip()
    if not key:
        raise Refusal("授权码不能为空")
    return STATE.login(STATE.user_for(provider + "_app", key), req.body)


@route("POST", "/api/v1/auth/app-(wechat|alipay)-bind")
def social_bind(req, provider):
    STATE.bind(req.user, provider + "_app", need(req.body, "auth_code", "授权码"))
    return {"token": req.token, "user": STATE.profile(req.user)}


@route("POST", "/api/v1/auth/app-alipay-auth-info", auth=None)
def alipay_auth_info(req):
    target = need(req.body, "target_id", "target_id")
    info = "apiname=com.alipay.account.auth&app_id=2021000000000000&app_name=mc&auth_type=AUTHACCOUNT" \
           "&biz_type=openservice&method=alipay.open.auth.sdk.code.get&pid=2088000000000000" \
           "&product_id=APP_FAST_LOGIN&scope=kuaijie&target_id=%s&sign_type=RSA2&sign=stub" % target
    return {"auth_info": info, "target_id": target, "app_id": "2021000000000000"}


@route("POST", "/api/v1/auth/app-alipay-auth-result", auth=None)
def alipay_auth_result(req):
    STATE.requests["alipay_auth"].append(req.body)
    return {"recorded": True}


# ---------------------------------------------------------------- content
@route("GET", "/api/v1/home/overview", auth=None)
def home(req):
    featured = [STATE.summary(v) for v in STATE.videos.values() if v.get("featured")]
    return {"banners": STATE.banners, "announcements": STATE.announcements, "featured_videos": featured}


@route("GET", "/api/v1/app/share/config", auth=None)
def share_config(req):
    return STATE.share_config


@route("GET", "/api/v1/categories", auth=None)
def categories(req):
    return {"categories": STATE.category_tree()}


@route("GET", "/api/v1/categories/([^/]+)/videos", auth=None)
def category_videos(req, category_id):
    node, _ = STATE.category(category_id)
    if node is None:
        raise Refusal("分类不存在", 404, 40400)
    videos = STATE.videos_under(category_id)
    intro = next((v for v in videos if v["video_type"] == 2), None)
    return {"intro_video": STATE.summary(intro, req.user) if intro else None,
            "course_videos": [STATE.summary(v, req.user) for v in videos if v is not intro]}


@route("GET", "/api/v1/videos", auth=None)
def videos(req):
    category_id = req.query.get("category_id", "")
    items = STATE.videos_under(category_id) if category_id else list(STATE.videos.values())
    return STATE.page([STATE.summary(v, req.user) for v in items], req.query, "videos")


@route("GET", "/api/v1/videos/search", auth=None)
def search(req):
    keyword = req.query.get("keyword", "").strip().lower()
    found = []
    for video in STATE.videos.values():
        node, parent = STATE.category(video["category_id"])
        words = [video["title"], node["name"] if node else "", parent["name"] if parent else ""] + video["tags"]
        if keyword and any(keyword in w.lower() for w in words):
            found.append(STATE.summary(video, req.user))
    return STATE.page(found, req.query, "videos")


@route("GET", "/api/v1/videos/([^/]+)", auth=None)
def video(req, video_id):
    return STATE.summary(STATE.video(video_id), req.user)


def free_unlock_state(user, video):
    granted = STATE.seed["free_unlocks_per_user"] if user else 0
    used = len(user["unlocked"]) if user else 0
    unlocked = bool(user) and video["id"] in user["unlocked"]
    can = bool(user) and not unlocked and used < granted and video["price"] > 0 and not STATE.covers(user, video)
    if not user:
        text = "登录后可免费解锁课程"
    elif unlocked:
        text = "已免费解锁本课"
    else:
        text = "还可免费解锁 %d 节课" % (granted - used)
    return {"granted_total": granted, "used_total": used, "remaining_count": granted - used, "max_unlock_count": granted,
            "current_video_unlocked": unlocked, "current_video_unlock_source": "free_unlock" if unlocked else "",
            "current_video_unlock_label": "免费解锁" if unlocked else "", "can_unlock_current_video": can,
            "can_earn_invite_reward": bool(user), "status_text": text}


@route("GET", "/api/v1/videos/([^/]+)/play", auth="optional")
def play(req, video_id):
    video = STATE.video(video_id)
    out = STATE.summary(video, req.user)
    full = video["price"] <= 0 or STATE.covers(req.user, video)
    comments = [c for c in STATE.comments.values() if c["video_id"] == video_id and c["status"] == 1]
    out.update({"video_url": "/media/%s.mp4" % video_id, "has_full_access": full, "paywall_required": not full,
                "paywall_sec": 0 if full else video["paywall_sec"], "chapters": video["chapters"],
                "favorited": bool(req.user) and video_id in req.user["favorites"],
                "liked": bool(req.user) and video_id in req.user["likes"], "comment_count": len(comments),
                "free_unlock": free_unlock_state(req.user, video)})
    return out


@route("POST", "/api/v1/videos/([^/]+)/play-events", auth="optional")
def play_event(req, video_id):
    video = STATE.video(video_id)
    if req.body.get("event_type") == "start":
        video["view_count"] += 1
    if req.user:
        req.user["history"].pop(video_id, None)
        req.user["history"][video_id] = int(req.body.get("progress_sec") or 0)
        req.user["watch_sec"] += int(req.body.get("watch_sec_delta") or 0)
    return {"recorded": True}


@route("POST", "/api/v1/videos/([^/]+)/free-unlock")
def free_unlock(req, video_id):
    video = STATE.video(video_id)
    if not free_unlock_state(req.user, video)["can_unlock_current_video"]:
        raise Refusal("没有可用的免费解锁次数")
    req.user["unlocked"].append(video_id)
    state = free_unlock_state(req.user, video)
    return {"unlocked": True, "unlock_source": "free_unlock", "unlock_label": "免费解锁",
            "access_expires_at": stamp(now() + timedelta(days=30)), "remaining_count": state["remaining_count"]}


@route("POST", "/api/v1/growth/invite-links")
def invite_link(req):
    video_id = str(req.body.get("video_id") or "")
    token = secrets.token_urlsafe(8)
    STATE.requests["invite_links"][token] = req.user["uid"]
    url = "https://app-host.example/app/share/course?id=%s&invite=%s" % (video_id, token)
    return {"token": token, "invite_url": url, "expires_at": stamp(now() + timedelta(days=7))}


def comment_view(comment, user):
    out = {k: v for k, v in comment.items() if k != "liked_by"}
    out["like_count"] = len(comment["liked_by"])
    out["liked"] = bool(user) and user["uid"] in comment["liked_by"]
    replies = [c for c in STATE.comments.values() if c["parent_id"] == comment["id"] and c["status"] == 1]
    out["replies"] = [comment_view(r, user) for r in replies]
    out["reply_count"] = len(replies)
    return out


@route("GET", "/api/v1/videos/([^/]+)/comments", auth="optional")
def comments(req, video_id):
    STATE.video(video_id)
    visible = [c for c in STATE.comments.values() if c["video_id"] == video_id and c["status"] == 1]
    top = [comment_view(c, req.user) for c in reversed(visible) if not c["parent_id"]]
    return STATE.page(top, req.query, "comments") | {"total": len(visible)}


@route("POST", "/api/v1/videos/([^/]+)/comments")
def create_comment(req, video_id):
    STATE.video(video_id)
    content = need(req.body, "content", "评论内容")
    parent_id = str(req.body.get("parent_id") or "")
    if parent_id and parent_id not in STATE.comments:
        raise Refusal("回复的评论不存在")
    pending = any(word in content for word in STATE.seed["reserved_words"])
    comment = {"id": STATE.next_id("cm"), "video_id": video_id, "user_id": req.user["uid"], "parent_id": parent_id or None,
               "nickname": req.user["nickname"], "avatar_url": req.user["avatar_url"], "content": content,
               "status": 2 if pending else 1, "liked_by": set(), "created_at": stamp()}
    STATE.comments[comment["id"]] = comment
    return comment_view(comment, req.user)


@route("(POST|DELETE)", "/api/v1/videos/([^/]+)/comments/([^/]+)/like")
def like_comment(req, method, video_id, comment_id):
    comment = STATE.comments.get(comment_id)
    if comment is None or comment["video_id"] != video_id:
        raise Refusal("评论不存在", 404, 40400)
    (comment["liked_by"].add if method == "POST" else comment["liked_by"].discard)(req.user["uid"])
    return {"comment_id": comment_id, "liked": method == "POST", "like_count": len(comment["liked_by"])}


@route("(POST|DELETE)", "/api/v1/user/favorites/([^/]+)")
def favorite(req, method, video_id):
    STATE.video(video_id)
    favorites = req.user["favorites"]
    if video_id in favorites:
        favorites.remove(video_id)
    if method == "POST":
        favorites.append(video_id)
    return {"favorited": method == "POST", "message": "已收藏" if method == "POST" else "已取消收藏"}


@route("(POST|DELETE)", "/api/v1/user/likes/([^/]+)")
def like(req, method, video_id):
    video = STATE.video(video_id)
    was = video_id in req.user["likes"]
    if method == "POST" and not was:
        req.user["likes"].add(video_id)
        video["like_count"] += 1
    if method == "DELETE" and was:
        req.user["likes"].discard(video_id)
        video["like_count"] = max(video["like_count"] - 1, 0)
    return {"liked": method == "POST", "message": "已点赞" if method == "POST" else "已取消点赞"}


def purchased_videos(user):
    paid_only = dict(user, unlocked=[])
    return [v for v in STATE.videos.values() if v["price"] > 0 and STATE.covers(paid_only, v)]


@route("GET", "/api/v1/user/(favorites|purchases|watch-history)")
def my_videos(req, kind):
    if kind == "favorites":
        items = [STATE.videos[v] for v in reversed(req.user["favorites"])]
    elif kind == "purchases":
        items = purchased_videos(req.user)
    else:
        items = [STATE.videos[v] for v in reversed(list(req.user["history"]))]
    return STATE.page([STATE.summary(v, req.user) for v in items], req.query, "videos")


@route("GET", "/api/v1/user/learning-summary")
def learning_summary(req):
    return {"purchased": len(purchased_videos(req.user)), "favorites": len(req.user["favorites"]),
            "history": len(req.user["history"]), "total_watch_sec": req.user["watch_sec"]}


# ---------------------------------------------------------------- trade
@route("GET", "/api/v1/trade/products", auth="optional")
def products(req):
    video = STATE.video(req.query.get("video_id", ""))
    return {"products": [STATE.product_view(p, req.user) for p in STATE.products_for(video)]}


@route("POST", "/api/v1/trade/orders/preview")
def preview(req):
    return STATE.preview(req.user, STATE.product(need(req.body, "product_id", "商品")))


@route("POST", "/api/v1/trade/orders")
def create_order(req):
    product = STATE.product(need(req.body, "product_id", "商品"))
    view = STATE.product_view(product, req.user)
    if view["covered"]:
        raise Refusal("你已拥有该课程")
    if view["pending_order_blocked"]:
        raise Refusal(view["pending_order_reason"])
    preview = STATE.preview(req.user, product)
    order_id = STATE.next_id("o")
    order = {"id": order_id, "uid": req.user["uid"], "order_no": now().strftime("SO%Y%m%d") + order_id[1:].zfill(6),
             "status": "pending", "provider": "", "pay_channel": "", "total_amount": preview["total_amount"],
             "credit_amount": preview["credit_amount"], "discount_amount": preview["discount_amount"],
             "payable_amount": preview["payable_amount"], "paid_amount": 0, "created_at": stamp(),
             "expired_at": stamp(now() + timedelta(minutes=30)), "paid_at": "",
             "items": [{"id": order_id + "-1", "product_id": product["id"], "product_name": view["name"],
                        "scope_type": product["scope_type"], "target_id": product["target_id"],
                        "target_name": view["target_name"], "video_count": preview["video_count"],
                        "credited_video_count": preview["credited"], "total_amount": preview["total_amount"],
                        "credit_amount": preview["credit_amount"],
                        "payable_amount": preview["payable_amount"] + preview["discount_amount"],
                        "scope_summary": preview["scope_summary"]}]}
    STATE.orders[order_id] = order
    return STATE.order_view(order)


def my_order(req, order_id):
    order = STATE.orders.get(order_id)
    if order is None or order["uid"] != req.user["uid"]:
        raise Refusal("订单不存在", 404, 40400)
    return order


@route("POST", "/api/v1/trade/orders/([^/]+)/pay")
def pay(req, order_id):
    order = my_order(req, order_id)
    method = need(req.body, "pay_method", "支付方式")
    if order["status"] != "pending" or stamp() >= order["expired_at"]:
        raise Refusal("订单已关闭，无法支付")
    order["pay_channel"] = method
    if method == "alipay":
        order["provider"] = "alipay"
        request_payment = {"order_string": "app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%22" + order["order_no"]
                           + "%22%2C%22total_amount%22%3A%22" + "%.2f" % (order["payable_amount"] / 100)
                           + "%22%7D&method=alipay.trade.app.pay&sign_type=RSA2&sign=stub"}
        message = "请在支付宝中完成支付"
    elif method == "wechat_app":
        order["provider"] = "wechat"
        request_payment = {"appId": "wxstubapp", "partnerId": "1900000109", "prepayId": "wx" + secrets.token_hex(8),
                           "packageValue": "Sign=WXPay", "nonceStr": secrets.token_hex(8),
                           "timeStamp": str(int(now().timestamp())), "sign": "stub"}
        message = "请在微信中完成支付"
    else:
        raise Refusal("不支持的支付方式")
    payment = {"mode": "app", "provider": order["provider"], "message": message,
               "prepay_id": request_payment.get("prepayId", ""), "request_payment": request_payment}
    return {"order": STATE.order_view(order), "payment": payment}


@route("POST", "/api/v1/trade/orders/([^/]+)/cancel")
def cancel(req, order_id):
    order = my_order(req, order_id)
    if order["status"] != "pending":
        raise Refusal("只能取消待支付的订单")
    order["status"] = "cancelled"
    return STATE.order_view(order)


@route("GET", "/api/v1/user/orders/([^/]+)")
def order(req, order_id):
    return STATE.order_view(my_order(req, order_id))


@route("GET", "/api/v1/user/orders")
def orders(req):
    mine = [STATE.order_view(o) for o in reversed(list(STATE.orders.values())) if o["uid"] == req.user["uid"]]
    return STATE.page(mine, req.query, "orders")


# ---------------------------------------------------------------- user
@route("PUT", "/api/v1/user/profile")
def update_profile(req):
    req.user["nickname"] = need(req.body, "nickname", "昵称")
    if req.body.get("avatar_url"):
        req.user["avatar_url"] = req.body["avatar_url"]
    return STATE.profile(req.user)


@route("POST", "/api/v1/user/avatar")
def avatar(req):
    match = re.search(rb'name="file"; filename="[^"]*\.(\w+)"\r\nContent-Type: ([^\r]+)\r\n\r\n', req.raw)
    boundary = re.search(r"boundary=(.+)", req.headers.get("Content-Type", ""))
    if not match or not boundary:
        raise Refusal("请上传头像图片")
    end = req.raw.rfind(b"\r\n--" + boundary.group(1).encode())
    data = req.raw[match.end():end]
    if not data:
        raise Refusal("头像图片不能为空")
    path = "/uploads/avatars/%s-%s.%s" % (req.user["uid"], STATE.next_id("a"), match.group(1).decode())
    STATE.files[path] = (match.group(2).decode(), data)
    return {"url": path}


def bindings(user):
    names = {"phone": "手机号", "wechat_app": "微信", "alipay_app": "支付宝"}
    bound_count = len([p for p in names if p in user["identities"]])
    out = []
    for provider, name in names.items():
        key = user["identities"].get(provider)
        value = masked(key) if provider == "phone" and key else ("已绑定" if key else "")
        out.append({"provider": provider, "display_name": name, "bound": bool(key), "masked_value": value,
                    "can_bind": not key, "can_unbind": bool(key) and bound_count > 1})
    return {"bindings": out}


@route("GET", "/api/v1/user/identity-bindings")
def identity_bindings(req):
    return bindings(req.user)


@route("DELETE", "/api/v1/user/identity-bindings/([^/]+)")
def unbind(req, provider):
    binding = next((b for b in bindings(req.user)["bindings"] if b["provider"] == provider), None)
    if binding is None or not binding["can_unbind"]:
        raise Refusal("至少保留一种登录方式")
    del req.user["identities"][provider]
    return bindings(req.user)


def devices(req):
    mine = sorted((s for s in STATE.sessions.values() if s["uid"] == req.user["uid"]), key=lambda s: s["last_login_at"],
                  reverse=True)
    return {"max_active_devices": 3, "devices": [
        {"id": s["id"], "platform": s["platform"], "device_name": s["device_name"], "app_version": s["app_version"],
         "last_login_at": s["last_login_at"], "last_seen_at": s["last_seen_at"], "current_device": s["token"] == req.token,
         "can_revoke": s["token"] != req.token} for s in mine]}


@route("GET", "/api/v1/user/device-sessions")
def device_sessions(req):
    return devices(req)


@route("DELETE", "/api/v1/user/device-sessions/([^/]+)")
def revoke_device(req, session_id):
    if session_id == "current":
        STATE.sessions.pop(req.token, None)
        return {"revoked": True}
    target = next((s for s in STATE.sessions.values() if s["id"] == session_id and s["uid"] == req.user["uid"]), None)
    if target is None:
        raise Refusal("设备不存在", 404, 40400)
    if target["token"] == req.token:
        raise Refusal("不能下线当前设备")
    STATE.sessions.pop(target["token"])
    return devices(req)


def promoter_codes():
    return {p["promoter_code"]["code"]: p for p in STATE.partners.values() if p.get("promoter_code")}


@route("GET", "/api/v1/invite-codes/my")
def invite_status(req):
    code = req.user["invite_code"]
    first = not STATE.paid_orders(req.user)
    if code is None:
        return {"has_invite": False, "discount_rate": 0, "status": "none", "owner_name": "",
                "eligible_for_first_paid_order": first, "eligible_for_discount": False, "use_count": 0}
    return {"has_invite": True, "discount_rate": code["discount_rate"], "status": "bound", "owner_name": code["owner_name"],
            "eligible_for_first_paid_order": first, "eligible_for_discount": first,
            "discount_expires_at": code["expires_at"], "use_count": 0 if first else 1}


@route("POST", "/api/v1/invite-codes/bind")
def bind_invite(req):
    code = need(req.body, "code", "邀请码").upper()
    if req.user["invite_code"] is not None:
        raise Refusal("你已绑定过邀请码")
    partner = promoter_codes().get(code)
    if partner is None:
        raise Refusal("邀请码不存在")
    rate = partner["promoter_code"]["discount_rate"]
    req.user["invite_code"] = {"code": code, "discount_rate": rate, "owner_name": partner["display_name"],
                               "expires_at": stamp(now() + timedelta(days=30))}
    return {"bound": True, "discount_rate": rate}


@route("POST", "/api/v1/user/feedback")
def feedback(req):
    item = {"id": STATE.next_id("fb"), "uid": req.user["uid"], "content": need(req.body, "content", "反馈内容"),
            "contact": req.body.get("contact", ""), "status": "received"}
    STATE.requests["feedback"].append(item)
    return {"id": item["id"], "status": item["status"]}


@route("POST", "/api/v1/user/account-deletion-requests")
def account_deletion(req):
    item = {"id": STATE.next_id("del"), "uid": req.user["uid"], "reason": req.body.get("reason", ""),
            "contact": req.body.get("contact", ""), "status": "pending"}
    STATE.requests["deletion"].append(item)
    return {"id": item["id"], "status": item["status"]}


@route("GET", "/api/v1/user/invoices")
def invoices(req):
    mine = [i for i in reversed(list(STATE.invoices.values())) if i["uid"] == req.user["uid"]]
    return STATE.page([{k: v for k, v in i.items() if k != "uid"} for i in mine], req.query, "invoices")


@route("POST", "/api/v1/user/invoices")
def create_invoice(req):
    body = req.body
    ids = body.get("order_ids") or []
    if not ids:
        raise Refusal("请选择要开票的订单")
    title_type = need(body, "title_type", "抬头类型")
    title_name = need(body, "title_name", "发票抬头")
    if title_type == "company":
        need(body, "tax_no", "企业税号")
    email = need(body, "email", "接收邮箱")
    covered = {o["order_id"] for i in STATE.invoices.values() for o in i["orders"]}
    chosen = []
    for order_id in ids:
        order = STATE.orders.get(order_id)
        if order is None or order["uid"] != req.user["uid"] or order["status"] != "paid" or order_id in covered:
            raise Refusal("订单不可开票：%s" % order_id)
        chosen.append(order)
    invoice_id = STATE.next_id("inv")
    invoice = {"id": invoice_id, "uid": req.user["uid"], "order_id": chosen[0]["id"], "order_no": chosen[0]["order_no"],
               "amount": sum(o["paid_amount"] for o in chosen), "title_type": title_type, "title_name": title_name,
               "email": email, "status": "pending", "created_at": stamp(),
               "orders": [{"order_id": o["id"], "order_no": o["order_no"], "amount": o["paid_amount"]} for o in chosen]}
    STATE.invoices[invoice_id] = invoice
    return {k: v for k, v in invoice.items() if k != "uid"}


# ---------------------------------------------------------------- partner
def my_partner(req):
    partner = STATE.partners.get(req.user["partner_id"])
    if partner is None:
        raise Refusal("你还不是合伙人", 403, 40300)
    return partner


def settlement_view(partner):
    profile = partner["settlement_profile"]
    channel = profile["preferred_channel"]
    account = profile["alipay_account"] or profile["alipay_user_id"] if channel == "ALIPAY_ACCOUNT" else profile["wechat_open_id"]
    return dict(profile, completed=bool(profile["real_name"] and profile["mobile"] and account))


def partner_me(partner):
    return {k: partner[k] for k in ("display_name", "real_name", "mobile", "status", "has_creator_role", "has_promoter_role")} | {
        "settlement_profile_completed": settlement_view(partner)["completed"]}


@route("GET", "/api/v1/partner/access")
def partner_access(req):
    partner = STATE.partners.get(req.user["partner_id"])
    if partner is None:
        return {"has_partner": False}
    me = partner_me(partner)
    return {"has_partner": True, "has_creator_role": me["has_creator_role"], "has_promoter_role": me["has_promoter_role"],
            "can_view_statements": True, "settlement_profile_completed": me["settlement_profile_completed"]}


@route("GET", "/api/v1/partner/me")
def partner_me_route(req):
    return partner_me(my_partner(req))


@route("GET", "/api/v1/partner/(creator/overview|promoter/overview|promoter/code)")
def partner_overview(req, part):
    partner = my_partner(req)
    key = part.replace("/", "_")
    if not partner.get(key):
        raise Refusal("没有该角色", 403, 40300)
    return partner[key]


@route("(GET|PUT)", "/api/v1/partner/settlement-profile")
def settlement_profile(req, method):
    partner = my_partner(req)
    if method == "PUT":
        channel = req.body.get("preferred_channel", "WECHAT_BALANCE")
        update = {"real_name": need(req.body, "real_name", "收款人姓名"), "mobile": need(req.body, "mobile", "手机号"),
                  "preferred_channel": channel, "alipay_account": str(req.body.get("alipay_account") or "").strip(),
                  "alipay_user_id": str(req.body.get("alipay_user_id") or "").strip(),
                  "account_name": str(req.body.get("account_name") or "").strip()}
        if channel == "ALIPAY_ACCOUNT" and not (update["alipay_account"] or update["alipay_user_id"]):
            raise Refusal("支付宝账号不能为空")
        partner["settlement_profile"].update(update)
    return settlement_view(partner)


def statement_view(statement):
    out = copy.deepcopy(statement)
    out["total_amount"] = statement["creator_amount"] + statement["promoter_amount"]
    out["partner_name"] = next(p["display_name"] for p in STATE.partners.values() if statement in p["statements"])
    out["preferred_payout_channel_label"] = "支付宝收款" if statement["preferred_payout_channel"] == "ALIPAY_ACCOUNT" else "微信收款"
    return out


def my_statement(req, statement_id):
    statement = next((s for s in my_partner(req)["statements"] if s["id"] == statement_id), None)
    if statement is None:
        raise Refusal("对账单不存在", 404, 40400)
    return statement


@route("GET", "/api/v1/partner/statements")
def statements(req):
    return STATE.page([statement_view(s) for s in my_partner(req)["statements"]], req.query, "statements")


@route("GET", "/api/v1/partner/statements/([^/]+)")
def statement(req, statement_id):
    return statement_view(my_statement(req, statement_id))


@route("POST", "/api/v1/partner/statements/([^/]+)/confirm")
def confirm_statement(req, statement_id):
    statement = my_statement(req, statement_id)
    if statement["status"] != "pending_confirm":
        raise Refusal("对账单已确认")
    statement["status"] = "confirmed"
    statement["updated_at"] = stamp()
    return statement_view(statement)


@route("POST", "/api/v1/partner/statements/([^/]+)/payout/sync")
def sync_payout(req, statement_id):
    statement = my_statement(req, statement_id)
    for record in statement["payout_records"]:
        transfer = record.get("wechat_transfer")
        if transfer and record["id"] in STATE.transfer_confirmed and record["status"] != "paid":
            record.update(status="paid", paid_at=stamp(), external_txn_no=transfer["transfer_bill_no"])
            transfer.update(state="SUCCESS", needs_confirm=False)
    if statement["payout_records"] and all(r["status"] == "paid" for r in statement["payout_records"]):
        statement["status"] = "paid"
    statement["updated_at"] = stamp()
    return statement_view(statement)


def bind_invite_for(token):
    invite = STATE.bind_invites.get(token)
    if invite is None or invite.get("used"):
        raise Refusal("绑定链接无效或已被使用", 404, 40400)
    return invite


@route("GET", "/api/v1/partner/bind-preview/([^/]+)", auth=None)
def bind_preview(req, token):
    invite = bind_invite_for(token)
    labels = [label for flag, label in (("has_creator_role", "课程创作者"), ("has_promoter_role", "推广合伙人")) if invite[flag]]
    assignments = [dict(a, video_title=STATE.videos[a["video_id"]]["title"]) for a in invite["creator_assignments"]]
    titles = [a["video_title"] for a in assignments]
    config = invite.get("promoter_config")
    return {"display_name": invite["display_name"], "real_name": invite["real_name"], "mobile_masked": masked(invite["mobile"]),
            "has_creator_role": invite["has_creator_role"], "has_promoter_role": invite["has_promoter_role"],
            "role_labels": labels, "video_count": len(titles), "video_titles": titles,
            "video_summary": "负责 %d 门课程：%s" % (len(titles), "、".join(titles)), "creator_assignments": assignments,
            "has_promoter_code": bool(config), "promoter_code": config["code"] if config else "", "promoter_config": config}


@route("POST", "/api/v1/partner/bind-confirm")
def bind_confirm(req):
    invite = bind_invite_for(need(req.body, "token", "绑定码"))
    if req.user["partner_id"]:
        raise Refusal("你已是合伙人")
    partner_id = STATE.next_id("ptn")
    config = invite.get("promoter_config")
    STATE.partners[partner_id] = {
        "id": partner_id, "display_name": invite["display_name"], "real_name": invite["real_name"], "mobile": invite["mobile"],
        "status": "active", "has_creator_role": invite["has_creator_role"], "has_promoter_role": invite["has_promoter_role"],
        "creator_overview": dict.fromkeys(STATE.seed["partners"][0]["creator_overview"], 0) if invite["has_creator_role"] else None,
        "promoter_overview": dict.fromkeys(STATE.seed["partners"][0]["promoter_overview"], 0) if invite["has_promoter_role"] else None,
        "promoter_code": dict(config, status=1) if config else None, "statements": [],
        "settlement_profile": {"real_name": invite["real_name"], "mobile": invite["mobile"], "wechat_open_id": "",
                               "wechat_nickname": "", "wechat_avatar_url": "", "alipay_account": "", "alipay_user_id": "",
                               "account_name": "", "preferred_channel": "WECHAT_BALANCE", "verification_status": "pending"}}
    invite["used"] = True
    req.user["partner_id"] = partner_id
    return partner_me(STATE.partners[partner_id])


# ---------------------------------------------------------------- stand-in only
@route("GET", "/stub/sms-code", auth=None)
def stub_sms_code(req):
    phone = req.query.get("phone", "")
    if phone not in STATE.sms_codes:
        raise Refusal("没有发给该手机号的验证码", 404, 40400)
    return {"phone": phone, "code": STATE.sms_codes[phone]}


@route("POST", "/stub/orders/([^/]+)/mark-paid", auth=None)
def stub_mark_paid(req, order_id):
    order = STATE.orders.get(order_id)
    if order is None or order["status"] != "pending":
        raise Refusal("订单不存在或不是待支付", 404, 40400)
    order.update(status="paid", paid_at=stamp(), paid_amount=order["payable_amount"])
    return STATE.order_view(order)


@route("POST", "/stub/catalog/videos", auth=None)
def stub_add_video(req):
    node, parent = STATE.category(need(req.body, "category_id", "分类"))
    if node is None:
        raise Refusal("分类不存在", 404, 40400)
    video = {"id": STATE.next_id("sv"), "category_id": node["id"], "video_type": 1, "title": need(req.body, "title", "标题"),
             "description": req.body.get("description", ""), "instructor": req.body.get("instructor", ""),
             "tags": req.body.get("tags", []), "duration": int(req.body.get("duration", 600)),
             "price": int(req.body.get("price", 0)), "original_price": int(req.body.get("price", 0)), "view_count": 0,
             "like_count": 0, "featured": False, "paywall_sec": 30, "chapters": []}
    STATE.videos[video["id"]] = video
    broadcast(json.dumps({"type": "content.catalog.changed", "video_id": video["id"]}))
    return STATE.summary(video)


@route("POST", "/stub/payouts/([^/]+)/confirm-transfer", auth=None)
def stub_confirm_transfer(req, payout_id):
    STATE.transfer_confirmed.add(payout_id)
    return {"payout_id": payout_id, "confirmed": True}


# ---------------------------------------------------------------- realtime
def frame(payload, opcode=1):
    data = payload.encode() if isinstance(payload, str) else payload
    head = bytes([0x80 | opcode])
    if len(data) < 126:
        head += bytes([len(data)])
    elif len(data) < 65536:
        head += bytes([126]) + struct.pack(">H", len(data))
    else:
        head += bytes([127]) + struct.pack(">Q", len(data))
    return head + data


def broadcast(text):
    for sock in list(SOCKETS):
        try:
            sock.sendall(frame(text))
        except OSError:
            SOCKETS.discard(sock)


def serve_events(handler):
    key = handler.headers.get("Sec-WebSocket-Key", "")
    accept = base64.b64encode(hashlib.sha1((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").encode()).digest()).decode()
    handler.wfile.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                         "Sec-WebSocket-Accept: %s\r\n\r\n" % accept).encode())
    handler.wfile.flush()
    sock = handler.connection
    SOCKETS.add(sock)
    reader = handler.rfile
    try:
        while True:
            head = reader.read(2)
            if len(head) < 2:
                break
            opcode, length = head[0] & 0x0F, head[1] & 0x7F
            if length == 126:
                length = struct.unpack(">H", reader.read(2))[0]
            elif length == 127:
                length = struct.unpack(">Q", reader.read(8))[0]
            mask = reader.read(4) if head[1] & 0x80 else b"\0\0\0\0"
            payload = bytes(b ^ mask[i % 4] for i, b in enumerate(reader.read(length)))
            if opcode == 8:
                sock.sendall(frame(payload[:2], 8))
                break
            if opcode == 9:
                sock.sendall(frame(payload, 10))
    except (OSError, socket.timeout):
        pass
    finally:
        SOCKETS.discard(sock)
    handler.close_connection = True


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def log_message(self, fmt, *args):
        print("%s %s" % (self.command, self.path), flush=True)

    def do_GET(self):
        if urlparse(self.path).path == "/api/v1/content/events" and "websocket" in self.headers.get("Upgrade", "").lower():
            return serve_events(self)
        if self.path in STATE.files:
            kind, data = STATE.files[self.path]
            return self.reply(200, data, kind)
        self.dispatch()

    do_POST = do_PUT = do_DELETE = lambda self: self.dispatch()

    def dispatch(self):
        url = urlparse(self.path)
        self.query = {k: v[-1] for k, v in parse_qs(url.query).items()}
        length = int(self.headers.get("Content-Length") or 0)
        self.raw = self.rfile.read(length) if length else b""
        try:
            for method, pattern, auth, handler in ROUTES:
                match = pattern.match(url.path)
                if not match or not re.fullmatch(method, self.command):
                    continue
                args = ([self.command] if method.startswith("(") else []) + list(match.groups())
                with LOCK:
                    self.authenticate(auth)
                    content_type = self.headers.get("Content-Type", "")
                    self.body = json.loads(self.raw or b"{}") if "json" in content_type else {}
                    data = handler(self, *args)
                return self.send_json(200, {"code": 0, "message": "ok", "data": data})
            raise Refusal("接口不存在", 404, 40400)
        except Refusal as refusal:
            self.send_json(refusal.status, {"code": refusal.code, "message": refusal.message, "data": None})
        except (ValueError, KeyError) as error:
            self.send_json(400, {"code": 40000, "message": "请求参数有误：%s" % error, "data": None})

    def authenticate(self, auth):
        header = self.headers.get("Authorization", "")
        self.token = header[7:].strip() if header.startswith("Bearer ") else ""
        session = STATE.sessions.get(self.token)
        self.user = STATE.users.get(session["uid"]) if session else None
        if session:
            session["last_seen_at"] = stamp()
        if auth == "user" and self.user is None:
            raise Refusal("请先登录", 401, 40100)

    def send_json(self, status, payload):
        self.reply(status, json.dumps(payload, ensure_ascii=False, default=list).encode(), "application/json; charset=utf-8")

    def reply(self, status, data, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    global STATE
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8787)
    parser.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    args = parser.parse_args()
    with open(args.seed, encoding="utf-8") as handle:
        STATE = State(json.load(handle))
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("stand-in backend on http://127.0.0.1:%d" % args.port, flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
