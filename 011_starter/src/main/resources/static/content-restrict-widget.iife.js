// The reader's side of restricted reading: what the hidden part of a post or page asks for,
// and the calls that unlock it (the plugin's anonymous and user-centre routes).
(() => {
  const ANON = "/apis/anonymous.post.restrict.halo.run/v1alpha1";
  const UC = "/apis/uc.post.restrict.halo.run/v1alpha1";
  const call = async (url, body) => {
    const res = await fetch(url, body === undefined ? { credentials: "same-origin" } : {
      method: "POST", credentials: "same-origin",
      headers: { "Content-Type": "application/json" }, body: JSON.stringify(body),
    });
    const text = await res.text();
    if (!res.ok) throw new Error(text || res.statusText);
    try { return JSON.parse(text); } catch { return text; }
  };

  class ContentRestrictWidget extends HTMLElement {
    connectedCallback() {
      const lines = Number(this.getAttribute("skeleton-lines") || 8);
      this.innerHTML = '<div class="lines"></div><div class="ask"></div><p class="note"></p>';
      this.querySelector(".lines").innerHTML = '<div class="line"></div>'.repeat(lines);
      const kind = this.getAttribute("kind") || "Post";
      const name = this.getAttribute("name");
      const ask = this.querySelector(".ask");
      const note = (text) => { this.querySelector(".note").textContent = text; };
      const form = (label, onSubmit) => {
        ask.innerHTML = '<label></label> <input> <button>OK</button>';
        ask.querySelector("label").textContent = label;
        ask.querySelector("button").onclick = () => onSubmit(ask.querySelector("input").value)
          .then(() => location.reload(), (e) => note(e.message));
      };
      switch (this.getAttribute("type")) {
        case "answer":
          form(this.getAttribute("answer-label") || "Answer to read on:", (answerVal) =>
            call(ANON + "/answer/-/verify", { objMetadataName: name, kind, answerVal }));
          break;
        case "mp":
          call(ANON + "/wechat/mp/setting?objMetadataName=" + encodeURIComponent(name)
            + "&kind=" + kind).then((s) => {
            form("Send " + s.code + " to " + (s.name || "the Official Account")
              + ", then enter the code it replies:", (code) => call(ANON + "/wechat/mp/verify",
              { code }));
            const img = document.createElement("img");
            img.src = s.qrImg;
            img.width = 160;
            ask.prepend(img);
          }, (e) => note(e.message));
          break;
        case "login":
          ask.innerHTML = '<a href="/login">Log in</a> to read the rest.';
          break;
        case "comment":
          note("Comment on this " + (kind === "Post" ? "post" : "page") + " to read the rest.");
          break;
        case "pay":
          this.pay(ask, note, kind, name);
          break;
      }
    }

    async pay(ask, note, kind, oid) {
      try {
        const providers = await call(UC + "/payprovidersettings");
        ask.innerHTML = "";
        providers.forEach((p) => {
          const button = document.createElement("button");
          button.textContent = "Pay with " + p.label;
          button.onclick = async () => {
            try {
              const order = await call(UC + "/payorderrecords", { kind, oid });
              const name = order.metadata.name;
              const payment = await call(UC + "/payorderrecords/" + name + "/payment/" + p.name);
              ask.innerHTML = '<a target="_blank">Open the payment</a>';
              ask.querySelector("a").href = payment.qrCode;
              note("Waiting for the payment of order " + name + "…");
              const poll = setInterval(async () => {
                const status = (await call(UC + "/payorderrecords/" + name)).spec.status;
                if (status !== "pending") {
                  clearInterval(poll);
                  status === "paid" ? location.reload() : note("The order was " + status + ".");
                }
              }, 3000);
            } catch (e) { note(e.message); }
          };
          ask.append(button);
        });
      } catch (e) {
        ask.innerHTML = '<a href="/login">Log in</a> to pay and read the rest.';
      }
    }
  }

  customElements.define("content-restrict-widget", ContentRestrictWidget);
})();
